/*
 * Data holder for one twist: display strings, a warning flag, and results and maximum points that
 * are set after construction, so they stay null until their setters run. alreadyShowed starts
 * false and is read and reset by TwistQuestionActivity when it picks which twist to show.
 */
package fr.belmevan.model;

import java.util.List;

public class Twist {

    private String name;

    private String text;

    private String instructions;

    private String tips;

    private String description;

    private String answers;

    private Integer pointsMax;

    private String type;

    private List<TwistResult> results;

    private Boolean showWarning;

    /**
     * The false default lets the selection loop unbox this flag even before any setter runs.
     */
    private Boolean alreadyShowed = false;

    /**
     * text, tips and instructions are rendered as HTML by TwistQuestionActivity, which also calls
     * length() on instructions and unboxes showWarning, so neither should be null.
     */
    public Twist(String name, String text, String instructions, String tips, String description, String answers, String type, Boolean showWarning) {
        this.name = name;
        this.text = text;
        this.instructions = instructions;
        this.tips = tips;
        this.description = description;
        this.answers = answers;
        this.type = type;
        this.showWarning = showWarning;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getTips() {
        return tips;
    }

    public String getDescription() {
        return description;
    }

    public String getAnswers() {
        return answers;
    }

    public String getType() {
        return type;
    }

    public Boolean getShowWarning() {
        return showWarning;
    }

    public Integer getPointsMax() {
        return pointsMax;
    }

    public List<TwistResult> getResults() {
        return results;
    }

    public Boolean getAlreadyShowed() {
        return alreadyShowed;
    }

    public void setResults(List<TwistResult> results) {
        this.results = results;
    }

    public void setPointsMax(Integer pointsMax) {
        this.pointsMax = pointsMax;
    }

    public void setAlreadyShowed(Boolean alreadyShowed) {
        this.alreadyShowed = alreadyShowed;
    }
}
