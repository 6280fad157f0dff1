/*
 * Binds one card per entry of Settings.SCENARIOS. Each card shows title, level label and
 * background, plus a button that either offers to start the scenario or continues a game whose
 * login token is stored for it. A scenario counts as playable when its level is 1 or lower, or the
 * level below has been solved, and the level is under 5. Locked scenarios are drawn in red but
 * still open the start dialog.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class StartersAdapter extends RecyclerView.Adapter<StartersAdapter.StarterViewHolder> {
    private final BaseKickitoutActivity activity;

    public StartersAdapter(BaseKickitoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public StarterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.include_starter, parent, false);
        GUITools.setTypefaceByTag(view);
        return new StarterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StarterViewHolder holder, int position) {
        Scenario scenario = Settings.SCENARIOS[position];

        holder.title.setText(scenario.getStrResId());
        String[] levels = activity.getResources().getStringArray(R.array.scenario_levels);
        // The scenario level indexes the scenario_levels string array directly, so each level must
        // be a valid index into it.
        holder.level.setText(levels[scenario.getLevel()]);

        holder.background.setBackgroundResource(scenario.getBgResId());
        // Holders are recycled and a previous bind may have turned the text red, so the original
        // colours are restored first.
        holder.button.setTextColor(holder.defaultTextColors);

        String tokenForScenario = activity.getTokenForScenario(scenario.getId());
        if (tokenForScenario==null) {
            holder.button.setText(R.string.start);
            // The scenario is stored on the button so onStartScenarioClicked can read it back from
            // the clicked view.
            holder.button.setTag(scenario);

            if (!levelIsPlayable(scenario.getLevel())) {
                holder.button.setTextColor(activity.getResources().getColor(R.color.kio_red));
            }

            holder.button.setOnClickListener((v) -> StartersAdapter.this.onStartScenarioClicked(v));
        }
        else {
            holder.button.setText(R.string.continueGame);
            // Continuing clears the current team data, makes the scenario's token the login token,
            // opens the main activity and closes this one.
            holder.button.setOnClickListener((v)->{
                activity.clearInternalTeamData();
                LoginTokenProvider.saveLoginToken(tokenForScenario);
                Intent i = new Intent(activity, KickitoutActivity.class);
                activity.startActivity(i);
                activity.finish();
            });
        }
    }

    private void onStartScenarioClicked(View v) {
        Scenario scenario = (Scenario) v.getTag();
        DialogTools.showStartScenarioDialog(activity, scenario, levelIsPlayable(scenario.getLevel()), false);
    }

    private boolean levelIsPlayable(int level) {
        // Levels 0 and 1 are always open; for example, level 3 needs some level-2 scenario solved,
        // and level 5 or higher is never playable.
        return (level<=1 || activity.hasSolvedScenarioWithLevel(level-1)) && level<5;
    }

    @Override
    public int getItemCount() {
        return Settings.SCENARIOS.length;
    }

    public class StarterViewHolder extends RecyclerView.ViewHolder {
        private final View background;
        private final TextView title;
        private final TextView level;
        private final Button button;
        private final ColorStateList defaultTextColors;
        public StarterViewHolder(View itemView) {
            super(itemView);
            background = itemView;
            title = (TextView) itemView.findViewById(R.id.title);
            level = (TextView) itemView.findViewById(R.id.level);
            button = (Button) itemView.findViewById(R.id.start);
            // Captured before any bind can change the colour, so it holds the layout's defaults
            // for later restores.
            defaultTextColors = button.getTextColors();
        }
    }
}
