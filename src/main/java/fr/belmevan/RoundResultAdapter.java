/*
 * Backs a list of one team's round results, where each row shows the question answer and an
 * editable point count. Rows are reused through a ViewHolder stored in the view's tag. The text
 * watcher is attached once per inflated row and finds its item through the row index kept in the
 * EditText's tag. Valid edits are written straight into the shared RoundResult objects, then the
 * list is refreshed and MainApp.recalculateScores runs, so the caller's list and the scores change
 * together.
 */
package fr.belmevan;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import fr.belmevan.model.RoundResult;

import java.util.ArrayList;
import java.util.List;

public class RoundResultAdapter extends BaseAdapter
{

    List<RoundResult> roundResults;
    LayoutInflater inflater;
    Context context;
    String team;
    /**
     * Reference to this adapter for use inside the anonymous watcher, where this names the
     * watcher.
     */
    RoundResultAdapter instance;
    Boolean canEdit;

    public RoundResultAdapter(Context context, List<RoundResult> roundResults, String team, Boolean canEdit){
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so the other methods can use the list without checks.
        if(roundResults == null) {
          this.roundResults = new ArrayList<RoundResult>();
        }
        else this.roundResults = roundResults;
        this.context = context;
        this.team = team;
        instance = this;
        this.canEdit = canEdit;
    }

    @Override
    public int getCount(){
        if(this.roundResults == null) return 0;
        return this.roundResults.size();
    }

    @Override
    public Object getItem(int i){
        return this.roundResults.get(i);
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup){
        RoundResultAdapter.ViewHolder holder;
        View v;
        if(convertView == null){
            holder = new RoundResultAdapter.ViewHolder();
            v = inflater.inflate(R.layout.adapter_round_result, null);
            holder.tvAnswer = v.findViewById(R.id.tvRoundAnswer);
            holder.layoutPoints = v.findViewById(R.id.layoutPoints);
            holder.etPoints = v.findViewById(R.id.etPoints);
            // Team "A" rows get the orange background, and any other team value gets red.
            if (team.equals("A")){
                holder.layoutPoints.setBackground(context.getDrawable(R.drawable.rounded_orange100_background));
            }
            else{
                holder.layoutPoints.setBackground(context.getDrawable(R.drawable.rounded_red100_background));
            }
            // The watcher and the disabled state are set only when a row is inflated, so a reused
            // row keeps the setup it was inflated with.
            if(canEdit) {
                final RoundResultAdapter.ViewHolder finalHolder = holder;
                holder.etPoints.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        // Empty text is ignored, so clearing the field keeps the previous points.
                        if (s.toString().length() > 0) {
                            try {
                                int p = Integer.parseInt(s.toString());
                                // Only 0 to 8 is accepted. A value outside that range, like 9, or
                                // non-numeric text that makes parseInt throw, leaves the stored
                                // points unchanged.
                                if (p >= 0 && p <= 8) {
                                    int index = Integer.parseInt(finalHolder.etPoints.getTag().toString());
                                    // notifyDataSetChanged rebinds the rows, and setText fires
                                    // this watcher again; the equality check stops that second
                                    // pass from refreshing again.
                                    if (p != roundResults.get(index).getPoints()) {
                                        roundResults.get(index).setPoints(p);
                                        instance.notifyDataSetChanged();
                                        MainApp.recalculateScores();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
                holder.etPoints.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                    }
                });
            }
            else{
                holder.etPoints.setEnabled(false);
            }
            v.setTag(holder);
        }else{
            holder = (RoundResultAdapter.ViewHolder) convertView.getTag();
            v = convertView;
        }

        holder.tvAnswer.setText(roundResults.get(i).getQuestionAnswer());
        // The row index read by the watcher above. It is set before the text, so the watcher that
        // setText fires on a recycled row reads this row and not the one it showed before.
        holder.etPoints.setTag(i);
        holder.etPoints.setText(""+roundResults.get(i).getPoints());
        // Puts the cursor after the first character, which is the whole value for a single digit
        // from 0 to 8.
        holder.etPoints.setSelection(1);
        return v;
    }

    private class ViewHolder{
        TextView tvAnswer;
        View layoutPoints;
        EditText etPoints;
    }
}
