package caravan.renroria.net.caravanandroidtools;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

/**
 * Helper class to handle age verification via Google Play Age Signals API.
 */
public class AgeVerificationHelper {

    /**
     * Sent in place of a missing lower or upper age, so the age part always has both fields once
     * it is included.
     */
    private static final int NULL_VALUE = -1;

    /**
     * Checks the user's age using the Age Signals API.
     * The result is sent back to Unity via UnitySendMessage.
     *
     * Callback format:
     *   - "NULL_STATUS" (no user status available)
     *   - "SUCCESS:STATUS" (status without age information)
     *   - "SUCCESS:STATUS:LOWER:UPPER" (status 0, 1, 2, 3 or 5; a missing age is sent as -1)
     *   - "FAILED_WITH_CODE:error_code:error_message"
     *   - "UNKNOWN_EXCEPTION:error_message"
     *
     * @param context Application or activity context
     */
    public static void checkUserAge(Context context)
    {
        // A new manager is built on every call, and the answer arrives later through the listeners
        // below rather than as a return value.
        Task<AgeSignalsResult> originalTask =
                AgeSignalsManagerFactory.create(context).checkAgeSignals(AgeSignalsRequest.builder().build());

        originalTask.addOnSuccessListener(result -> {
            Integer userStatus = result.userStatus();

            // NULL_STATUS has no SUCCESS prefix, so Unity has to check for it before splitting on
            // colons.
            if (userStatus == null) {
                onComplete("NULL_STATUS");
                return;
            }

            String resultString = "SUCCESS:" + userStatus;

            // Only include lower/upper age for status values 0, 1, 2, 3, 5
            boolean shouldIncludeAgeInfo = (userStatus == 0 || userStatus == 1 || userStatus == 2
                    || userStatus == 3 || userStatus == 5);

            // For example, status 2 with lower 13 and no upper gives "SUCCESS:2:13:-1", while
            // status 4 gives just "SUCCESS:4".
            if (shouldIncludeAgeInfo) {
                Integer ageLower = result.ageLower();
                Integer ageUpper = result.ageUpper();

                int lowerAge = (ageLower != null) ? ageLower : NULL_VALUE;
                int upperAge = (ageUpper != null) ? ageUpper : NULL_VALUE;

                resultString += ":" + lowerAge + ":" + upperAge;
            }

            onComplete(resultString);
        });

        originalTask.addOnFailureListener(error -> {
            String resultString;

            // Only AgeSignalsException carries a code. A null message is appended as "null", and a
            // message may itself contain colons.
            if (error instanceof AgeSignalsException) {
                AgeSignalsException e = (AgeSignalsException) error;
                resultString = "FAILED_WITH_CODE:" + e.getErrorCode() + ":" + e.getMessage();
            } else {
                resultString = "UNKNOWN_EXCEPTION:" + error.getMessage();
            }

            onComplete(resultString);
        });
    }

    /**
     * Sends the age verification result back to Unity.
     *
     * @param result The formatted result string
     */
    private static void onComplete(String result)
    {
        UnityPlayer.UnitySendMessage(CaravanTools.gameObjectName, "OnAgeDataReceived", result);
    }
}
