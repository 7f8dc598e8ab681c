// Stand-in for Play age signals (not served; it needs the Play Store, absent here): every check
// fails with an AgeSignalsException, unless a test's own call to answerWith sets what to answer.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    /** The code that the failure here carries. */
    public static final int PLAY_STORE_NOT_FOUND = -2;

    private static Task<AgeSignalsResult> answer;

    /** For tests only: the task that the next checks answer with; null restores the failure. */
    public static void answerWith(Task<AgeSignalsResult> task) {
        answer = task;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        if (answer != null) {
            return answer;
        }
        return Tasks.forException(new AgeSignalsException(PLAY_STORE_NOT_FOUND, "The Play Store is not installed."));
    }
}
