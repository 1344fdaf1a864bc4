/*
 * Holds one group's id, name, colour string and order. It turns the stored colour into a
 * seven-character "#RRGGBB" form and an Android colour int, and falls back to black when the
 * string is missing or the wrong length.
 */
package f.industries.fakemessages.Group;

import android.graphics.Color;

public class GroupInfo {
    public String color;
    public int id;
    public String name;
    public int order;

    public GroupInfo(int id, String name, String color, int order) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.order = order;
    }

    /**
     * Only the prefix and the length are checked. Example: "ff0000" becomes "#ff0000", while
     * "#fff" has length 4 and becomes "#000000".
     */
    public String getColorHex() {
        String colorHex = "#000000";
        if (this.color == null) {
            return colorHex;
        }
        String hex = this.color;
        if (hex.isEmpty()) {
            hex = colorHex;
        }
        if (!hex.startsWith("#")) {
            hex = "#" + hex;
        }
        if (hex.length() != 7) {
            hex = colorHex;
        }
        return hex;
    }

    public int getColorInt() {
        return Color.parseColor(getColorHex());
    }
}
