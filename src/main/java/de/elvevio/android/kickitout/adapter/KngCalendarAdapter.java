/*
 * Backs a RecyclerView with one row per day of the season, with the row count taken from the
 * calendar. Binding a row sets the weekday image, highlights the team's current day, and picks the
 * first event that applies in this order: league, cup, eurocup, last day of season. A league or
 * cup click opens TournamentActivity with an "extra" naming the competition, and a last-day click
 * shows a dialog that can advance via the activity's nextDay. League checks and all round numbers
 * use the calendar passed in, while the cup, eurocup and last-day checks use
 * KngCalendar.getInstance().
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class KngCalendarAdapter extends RecyclerView.Adapter<KngCalendarAdapter.CalendarDayViewHolder> {

    private final BaseKickitoutActivity activity;
    private KngCalendar calendar;

    public KngCalendarAdapter(BaseKickitoutActivity activity, KngCalendar calendar) {
        this.activity = activity;
        this.calendar = calendar;
    }


    /**
     * Caches the row's child views; the row itself serves as background and click target.
     */
    public class CalendarDayViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivWeekday;
        private final TextView tvRound;
        private final ImageView ivIcon;
        private final View background;

        public CalendarDayViewHolder(View rowView) {
            super(rowView);
            background = rowView;
            ivWeekday = rowView.findViewById(R.id.weekday);
            tvRound = rowView.findViewById(R.id.round);
            ivIcon = rowView.findViewById(R.id.icon);
        }
    }

    @Override
    public CalendarDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(activity);
        // Inflated against the parent for layout params but not attached, because RecyclerView
        // attaches rows itself.
        View rowView = li.inflate(R.layout.include_calendarday, parent, false);
        return new CalendarDayViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CalendarDayViewHolder holder, int currentDay) {
        // Adapter positions start at 0 and season days at 1, so position 0 is day 1.
        int dayOfSeason = currentDay + 1;
        int weekday = KngCalendar.calcWeekday(dayOfSeason);
        boolean isCurrentDay = dayOfSeason == activity.getTeam().getDay();
        // A resource of 0 clears the highlight, which a recycled holder might otherwise keep from
        // an earlier day.
        holder.background.setBackgroundResource(isCurrentDay?R.drawable.calendar_highlight:0);
        holder.ivWeekday.setImageResource(GUITools.getWeekdayCalRes(weekday));
        // Only the first matching event is shown, so a day with both league and cup shows the
        // league.
        if (calendar.hasLeagueOnDay(dayOfSeason)) {
            holder.ivIcon.setImageResource(R.drawable.kio_champion_trophy);
            holder.tvRound.setText(Integer.toString(calendar.calcLeagueRoundOnDay(dayOfSeason)));
            holder.background.setOnClickListener((v) -> {

                Intent intent = new Intent(activity, TournamentActivity.class);
                intent.putExtra("extra", "league");
                activity.startActivity(intent);
            });
        } else if (KngCalendar.getInstance().hasCupOnDay(dayOfSeason)) {
            holder.ivIcon.setImageResource(R.drawable.kio_league_cup);
            holder.tvRound.setText(Integer.toString(calendar.calcCupRoundOnDay(dayOfSeason)));
            holder.background.setOnClickListener((v) -> {

                Intent intent = new Intent(activity, TournamentActivity.class);
                intent.putExtra("extra", "cup");
                activity.startActivity(intent);
            });
        } else if (KngCalendar.getInstance().hasEurocupOnDay(dayOfSeason)) {
            holder.ivIcon.setImageResource(R.drawable.euro_cup);
            holder.tvRound.setText(Integer.toString(calendar.calcEurocupRoundOnDay(dayOfSeason)));
            holder.background.setOnClickListener((v) -> {

                Intent intent = new Intent(activity, TournamentActivity.class);
                intent.putExtra("extra", "eurocup");
                activity.startActivity(intent);
            });
        } else if (KngCalendar.getInstance().isLastDayOfSeason(dayOfSeason)) {
            holder.ivIcon.setImageResource(R.drawable.stop);
            holder.tvRound.setText("");
            holder.background.setOnClickListener((v) -> {
                // The dialog receives nextDay as the action to run when the user confirms.
                DialogTools.showLastDayOfSeasonNextDayDialog(activity, activity::nextDay);
            });
        } else {
            holder.ivIcon.setImageResource(R.drawable.empty);
            holder.tvRound.setText("");
            // Clears the listener so a recycled row does not keep a click action from a previous
            // day.
            holder.background.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return calendar.getTotalDays();
    }
}
