/*
 * Maps a crash message and a log tail to a fixed user-facing failure card with a code, title,
 * description and suggested action, all in Portuguese. Both inputs are joined with a newline and
 * tested against substring rules in order. The first rule that matches wins, and anything
 * unmatched gets the generic TLOU-RUN-00 card.
 */
package ro.cymerel.fexdroid;

import java.util.Locale;

final class GameFailureMessage {
    final String code;
    final String title;
    final String description;
    final String action;

    private GameFailureMessage(String code, String title, String description,
                               String action) {
        this.code = code;
        this.title = title;
        this.description = description;
        this.action = action;
    }

    /**
     * Null inputs count as empty strings, so classify(null, null) returns the generic card.
     */
    static GameFailureMessage classify(String message, String tail) {
        // Lowercasing with Locale.ROOT keeps matching independent of the device language, so an
        // upper-case VK_ERROR_DEVICE_LOST in the log still matches.
        String combined = ((message == null ? "" : message) + "\n"
                + (tail == null ? "" : tail)).toLowerCase(Locale.ROOT);
        // Device loss is checked first, so a log that also names the driver library is reported as
        // TLOU-GPU-01 rather than TLOU-DRV-03.
        if (combined.contains("device lost during submit")
                || combined.contains("vk_error_device_lost")
                || combined.contains("vk_error_device_lost"))
            return new GameFailureMessage("TLOU-GPU-01",
                    "O JOGO FOI INTERROMPIDO",
                    "O dispositivo gráfico parou de responder. A sessão não pode continuar com segurança.",
                    "Tente reiniciar o jogo. Caso se repita, selecione outro driver Vulkan nos ajustes.");
        if (combined.contains("job system has been inactive")
                || combined.contains("jobarray waiting on counter"))
            return new GameFailureMessage("TLOU-JOB-02",
                    "O JOGO PAROU DE RESPONDER",
                    "Uma tarefa interna do jogo ficou bloqueada e a sessão foi encerrada.",
                    "Reinicie o jogo e tente carregar o último save. Os registros da falha foram preservados.");
        // Needs both the driver library name and one of the two fault phrases. The library name
        // alone falls through to the later rules.
        if (combined.contains("libvulkan_freedreno.so")
                && (combined.contains("host fault")
                || combined.contains("signal 11")))
            return new GameFailureMessage("TLOU-DRV-03",
                    "FALHA NO DRIVER GRÁFICO",
                    "O driver Vulkan encontrou uma falha durante a execução.",
                    "Reinicie o jogo. Se voltar a ocorrer, escolha outra versão do Turnip nos ajustes.");
        // Either phrase alone selects the data card, which sends the user back to prepare the game
        // folder again.
        if (combined.contains("imagem preparada ausente")
                || combined.contains("boot-linked.bin"))
            return new GameFailureMessage("TLOU-DATA-04",
                    "ARQUIVOS DO JOGO INDISPONÍVEIS",
                    "Não foi possível encontrar os arquivos preparados necessários à inicialização.",
                    "Volte ao launcher e selecione a pasta do jogo para prepará-lo novamente.");
        return new GameFailureMessage("TLOU-RUN-00",
                    "NÃO FOI POSSÍVEL CONTINUAR",
                    "O jogo encontrou um problema e precisou encerrar esta sessão.",
                    "Volte ao launcher e tente novamente. O diagnóstico técnico foi salvo localmente.");
    }
}
