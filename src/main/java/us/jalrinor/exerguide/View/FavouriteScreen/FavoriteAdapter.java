/*
 * Drives the favourites list. It shows one row per favourite exercise, or a single message row
 * when there are none, and always ends with a request-program-info row. The favourite count comes
 * from shared singletons: it uses the filtered cache when any favourite filter is selected and the
 * full list otherwise. getItemCount and getItemViewType derive the row layout from that count,
 * onCreateViewHolder inflates a layout per view type, and onBindViewHolder fills exercise rows and
 * picks the empty-message text.
 */
package us.jalrinor.exerguide.View.FavouriteScreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;

public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    public FavoriteAdapter(Context context){
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types: 0 is an exercise cell, 1 is the empty-list message, 2 is the
        // request-program-info row.
        switch (viewType) {
            case 0:
                View favouriteExerciseCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_workoutrequest_exercise_cell, parent, false);
                return new FavouriteExerciseViewHolder(parent.getContext(), favouriteExerciseCell);

            case 1:
                View noFavoriteMessageLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_no_favourite_exercise_message, parent, false);
                return new NoFavouriteExerciseViewHolder(noFavoriteMessageLayout);
            case 2:
                View requestProgramInfoLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_request_program_info, parent, false);
                return new RequestProgramInfoViewHolder(requestProgramInfoLayout);

            // getItemViewType only returns 0, 1 or 2, so this fallback to the message layout is
            // defensive.
            default:
                View defaultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_no_favourite_exercise_message, parent, false);
                return new NoFavouriteExerciseViewHolder(defaultView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        switch (type){
            case 0:
                FavouriteExerciseViewHolder favouriteExerciseViewHolder = (FavouriteExerciseViewHolder)holder;
                favouriteExerciseViewHolder.bindViews(ViewUtility.getExerciseFromList(position, ViewUtility.ExerciseList.FAVOURITE));
                break;
            case 1:
                NoFavouriteExerciseViewHolder noFavouriteExerciseViewHolder = (NoFavouriteExerciseViewHolder)holder;
                // Uses the same filter check as getFavouriteExercisesListSize to tell "no
                // favourites" apart from "the selected filters hide every favourite".
                if (ExerGuideController.shared().getTotalFavouriteFilterSelected() > 0) {
                    noFavouriteExerciseViewHolder.noFavouriteExerciseMessageTextView.setText(R.string.emptyFilteredFavouriteExerciseList);
                } else {
                    noFavouriteExerciseViewHolder.noFavouriteExerciseMessageTextView.setText(R.string.emptyFavouriteExerciseList);
                }
                break;
            // The request-program-info row has nothing to bind.
            default:
                break;

        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the trailing request-program-info row. With no favourites the message
        // row stands in for the list, giving 2. With 3 favourites the count is 4.
        if (getFavouriteExercisesListSize() == 0) {
            return 2;
        } else {
            return getFavouriteExercisesListSize() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Empty list: position 0 is the message (1) and position 1 is the trailing row (2). With 3
        // favourites, positions 0 to 2 are type 0, and position 3 equals the size, so it is type
        // 2.
        if (getFavouriteExercisesListSize() == 0) {
            if (position == 0) {
                return 1;
            } else {
                return 2;
            }
        } else {
            if (position == getFavouriteExercisesListSize()) {
                return 2;
            } else {
                return 0;
            }
        }

    }


    /**
     * Reads shared state on every call. The adapter must be notified when favourites or the filter
     * selection change, or counts and types will disagree with rows already laid out.
     */
    public int getFavouriteExercisesListSize() {
        if (ExerGuideController.shared().getTotalFavouriteFilterSelected() > 0) {
            return TrainerPlus.shared().filteredCacheFavouriteExercises().size();
        } else {
            return TrainerPlus.shared().favouriteExercises().size();
        }
    }


    public class NoFavouriteExerciseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package-private so the binder in this package can assign it.
         */
        TextView noFavouriteExerciseMessageTextView;

        public NoFavouriteExerciseViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

    }

    public class RequestProgramInfoViewHolder extends RecyclerView.ViewHolder {


        public RequestProgramInfoViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

    }
}
