/*
 * Computes the top-left pixel position of an overlay inside a width-by-height area for a placement
 * mode, keeping it within bounds. Unknown modes fall back to the top-left corner.
 */
package ro.cymerel.fexdroid;

final class HudPlacement {
    static int[] position(int width, int height, int objectWidth, int objectHeight,
                          int margin, String mode, float customX, float customY) {
        // With a 100-wide area, a 20-wide object and margin 10, maxX is 80, leftX 10 and rightX
        // 70. When the object is wider than the area, all three become 0.
        int maxX = Math.max(0, width - objectWidth);
        int maxY = Math.max(0, height - objectHeight);
        int leftX = Math.min(margin, maxX);
        int rightX = Math.max(leftX, maxX - margin);
        int topY = Math.min(margin, maxY);
        int bottomY = Math.max(topY, maxY - margin);
        int x;
        int y;
        switch (mode) {
            case "1": x = rightX; y = topY; break;
            case "2": x = leftX; y = bottomY; break;
            case "3": x = rightX; y = bottomY; break;
            case "4": x = maxX / 2; y = topY; break;
            case "5": x = maxX / 2; y = maxY / 2; break;
            case "6": x = maxX / 2; y = bottomY; break;
            case "7": x = leftX; y = maxY / 2; break;
            case "8": x = rightX; y = maxY / 2; break;
            case "-1":
                // Custom fractions scale the free range, so 0.5 with maxX 80 gives 40; values
                // outside 0..1 are clamped by the final bounds check.
                x = Math.round(customX * maxX);
                y = Math.round(customY * maxY);
                break;
            default: x = leftX; y = topY; break;
        }
        return new int[]{Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y))};
    }
}
