/*
 * Immutable holder for one entry of a Twist's results list: four strings set once in the
 * constructor and exposed only through getters.
 */
package fr.belmevan.model;

public class TwistResult {

    private String text;

    private String textPoint;

    private String codePoint;

    private String color;

    public TwistResult(String text, String textPoint, String codePoint, String color) {
        this.text = text;
        this.textPoint = textPoint;
        this.codePoint = codePoint;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getTextPoint() {
        return textPoint;
    }

    public String getCodePoint() {
        return codePoint;
    }

    public String getColor() {
        return color;
    }
}
