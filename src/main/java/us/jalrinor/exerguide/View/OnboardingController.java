/*
 * Collects showcase views registered by screens and plays the views for one screen as a
 * FancyShowCaseQueue. Screens call addView for each ShowCaseEnum they offer, then showQueue with
 * their ShowCaseQueueEnum. showQueue adds the registered views in a fixed order, shows the queue,
 * marks that screen's onboarding done in ExerGuideController, and starts a fresh queue. After each
 * run it checks all five screen names and calls skipOnboarding once every one is done. A single
 * lazily created instance holds the map across screens.
 */
package us.jalrinor.exerguide.View;

import java.util.HashMap;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class OnboardingController {

    private static OnboardingController instance;
    /**
     * One view per key: registering a key again replaces the earlier view, and entries are never
     * removed.
     */
    private  HashMap<ShowCaseEnum, FancyShowCaseView> map;
    /**
     * Replaced after each showQueue, so views are never carried over from one screen's run to the
     * next.
     */
    FancyShowCaseQueue queue;

    public static OnboardingController shared() {
        // The first call creates the instance; later calls return that same one.
        if(instance == null)  instance = new OnboardingController();
        return instance;
    }

    private OnboardingController() {
        // The queue must exist before the first showQueue adds to it.
        resetQueue();
        map = new HashMap<>();
    }

    private void resetQueue() {
        queue = new FancyShowCaseQueue();
    }

    public void addView(OnboardingController.ShowCaseEnum showCase, FancyShowCaseView view) {
        map.put(showCase, view);
    }

    public void showQueue(OnboardingController.ShowCaseQueueEnum scqe) {
        // Views are added in the order written in each case, and any key with no registered view
        // is skipped; for example, a favourite screen that registered only the exercise card and
        // request button shows those two steps in that order.
        switch (scqe) {
            case favourite:
                if(map.containsKey(ShowCaseEnum.favoriteSearchFilterButton)) {
                    queue.add( map.get(ShowCaseEnum.favoriteSearchFilterButton) );
                }
                if(map.containsKey(ShowCaseEnum.favoriteExerciseCard)) {
                    queue.add( map.get(ShowCaseEnum.favoriteExerciseCard) );
                }
                if(map.containsKey(ShowCaseEnum.requestSelection)) {
                    queue.add( map.get(ShowCaseEnum.requestSelection) );
                }
                if(map.containsKey(ShowCaseEnum.requestButton)) {
                    queue.add( map.get(ShowCaseEnum.requestButton) );
                }
                break;
            case search:
                if(map.containsKey(ShowCaseEnum.searchBarFilter)) {
                    queue.add( map.get(ShowCaseEnum.searchBarFilter) );
                }
                if(map.containsKey(ShowCaseEnum.searchBarFilterButton)) {
                    queue.add( map.get(ShowCaseEnum.searchBarFilterButton) );
                }
                if(map.containsKey(ShowCaseEnum.searchExerciseCard)) {
                    queue.add( map.get(ShowCaseEnum.searchExerciseCard) );
                }
                if(map.containsKey(ShowCaseEnum.searchNavigation)) {
                    queue.add( map.get(ShowCaseEnum.searchNavigation) );
                }
                break;
            case exerciseDetail:
                if(map.containsKey(ShowCaseEnum.exerciseDetailFavoriteButton)) {
                    queue.add( map.get(ShowCaseEnum.exerciseDetailFavoriteButton) );
                }
                if(map.containsKey(ShowCaseEnum.exerciseDetailSetupCell)) {
                    queue.add( map.get(ShowCaseEnum.exerciseDetailSetupCell) );
                }
                break;
            case workout:
                if(map.containsKey(ShowCaseEnum.workoutFilterButton)) {
                    queue.add( map.get(ShowCaseEnum.workoutFilterButton) );
                }
                if(map.containsKey(ShowCaseEnum.workoutCard)) {
                    queue.add( map.get(ShowCaseEnum.workoutCard) );
                }
                break;
            case workoutDetail:
                if(map.containsKey(ShowCaseEnum.workoutExerciseCard)) {
                    queue.add( map.get(ShowCaseEnum.workoutExerciseCard) );
                }
                break;
        }

        // Shown, and the screen marked complete, even when no registered view matched and the
        // queue is empty.
        queue.show();
        // toString gives the stored name, e.g. favourite becomes "FavoriteScreen", the same
        // strings that checkAllOnboardingCompleted looks up.
        ExerGuideController.shared().completeOnboardingFor(scqe.toString());
        // A new queue means the next showQueue starts empty instead of appending to the views just
        // shown.
        resetQueue();
        checkAllOnboardingCompleted();
    }

    private void checkAllOnboardingCompleted() {

        // Starts true and is cleared by any of the five screens not yet done, so all five must be
        // complete.
        boolean allCompleted = true;
        if ( !ExerGuideController.shared().isOnboardingDoneFor("FavoriteScreen") ) {
            allCompleted = false;
        }
        if (!ExerGuideController.shared().isOnboardingDoneFor("SearchScreen") ) {
            allCompleted = false;
        }
        if (!ExerGuideController.shared().isOnboardingDoneFor("ExerciseDetail") ) {
            allCompleted = false;
        }
        if (!ExerGuideController.shared().isOnboardingDoneFor("WorkoutScreen") ) {
            allCompleted = false;
        }
        if (!ExerGuideController.shared().isOnboardingDoneFor("WorkoutDetail") ) {
            allCompleted = false;
        }

        if ( allCompleted ) {
            // Runs again after every later showQueue once all five are done.
            ExerGuideController.shared().skipOnboarding();
        }

    }

    /**
     * Every constant overrides showMessage with its hint text, so the base method's empty string
     * is never returned by these constants.
     */
    public enum ShowCaseEnum {

        searchBarFilter {
            @Override
            public String showMessage() {
                return "Type in filters to search through the list. All the filters available can be searched here (Muscle, Equipment, Movement)";
            }
        },

        searchBarFilterButton {
            @Override
            public String showMessage() {
                return "You can also select the filters from the top directly or view all of them.";
            }
        },

        searchExerciseCard {
            @Override
            public String showMessage() {
                return "Press on an exercise card to get more information, or swipe the exercise card to add it to a list.";
            }
        },

        searchNavigation {
            @Override
            public String showMessage() {
                return "Move between your lists from the buttons at the bottom";
            }
        },

        exerciseDetailFavoriteButton {
            @Override
            public String showMessage() {
                return "Add the exercise to your favorites and request list";
            }
        },

        exerciseDetailSetupCell {
            @Override
            public String showMessage() {
                return "Select any section to get the written instructions and details";
            }
        },

        favoriteExerciseCard {
            @Override
            public String showMessage() {
                return "Press on an exercise card to see the details, or you can remove the exercise from the list by swiping on it.";
            }
        },

        favoriteSearchFilterButton {
            @Override
            public String showMessage() {
                return "You can also filter your favorite list";
            }
        },

        requestSelection {
            @Override
            public String showMessage() {
                return "Select the checkmark to include an exercise in your request list.";
            }
        },

        requestButton {
            @Override
            public String showMessage() {
                // The company name is read when the message is requested, so the text follows the
                // current company.
                return String.format("Hit the 'Request' button, then include your trainers email along with your information to send them a workout request. If you do not have a trainer, your workout request will come to %s to help connect you with one.",
                        ExerGuideController.shared().getCompany().getName());
            }
        },

        workoutFilterButton {
            @Override
            public String showMessage() {
                return "Press the filters to open them and apply them to the workout list";
            }
        },

        workoutCard {
            @Override
            public String showMessage() {
                return "Press on a workout to see the details of that workout";
            }
        },

        workoutExerciseCard {
            @Override
            public String showMessage() {
                return "Press on an exercise card to get more information about the exercise.";
            }
        };

        public String showMessage() { return ""; }
    }

    /**
     * toString is overridden to give the screen keys used with ExerGuideController; name() and
     * valueOf still use the constant names such as favourite.
     */
    public enum ShowCaseQueueEnum {

        favourite {
            @Override
            public String toString() {
                return "FavoriteScreen";
            }
        },

        search {
            @Override
            public String toString() {
                return "SearchScreen";
            }
        },

        exerciseDetail {
            @Override
            public String toString() {
                return "ExerciseDetail";
            }
        },

        workout {
            @Override
            public String toString() {
                return "WorkoutScreen";
            }
        },

        workoutDetail {
            @Override
            public String toString() {
                return "WorkoutDetail";
            }
        }
    }
}
