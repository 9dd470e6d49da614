/*
 * Parcelable record of one round: an answer string, a point count and a twist id that defaults to
 * "0". It can travel through a Parcel, or as the string from serialize, which createFromString
 * reads back.
 */
package fr.belmevan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoundResult  implements Parcelable {

    String questionAnswer;

    Integer points;

    String twistId = "0";

    public RoundResult() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    public RoundResult(Parcel in) {
        questionAnswer=in.readString();
        points=in.readInt();
        twistId = in.readString();
    }

    public void setQuestionAnswer(String questionAnswer) {
        this.questionAnswer = questionAnswer;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public void setTwistId(String twistId) {
        this.twistId = twistId;
    }

    public Integer getPoints() {
        return points;
    }

    public String getTwistId() {
        return twistId;
    }

    public String getQuestionAnswer() {
        return questionAnswer;
    }

    public String serialize() {
        // For example answer Paris, 3 points and twist 0 give Paris//3//0, which createFromString
        // splits back into the same three values; the answer must not contain //, or the later
        // fields shift.
        return questionAnswer + "//" + points + "//" + twistId;
    }

    public void createFromString(String chaine) {
        String[] data = chaine.split("//");
        questionAnswer = data[0];
        points = Integer.parseInt(data[1]);
        twistId = data[2];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(questionAnswer);
        // writeInt unboxes points, so it must be set before parceling; a null would also serialize
        // as null, which parseInt rejects.
        dest.writeInt(points);
        dest.writeString(twistId);
    }


    public static final Creator CREATOR = new Creator() {
        public RoundResult createFromParcel(Parcel in) {
            return new RoundResult(in);
        }

        public RoundResult[] newArray(int size) {
            return new RoundResult[size];
        }
    };

}
