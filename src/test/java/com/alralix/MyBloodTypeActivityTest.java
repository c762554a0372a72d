/*
 * Tests of the screen where the user sets their own blood type. It needs a choice and saves one
 * backend row per facebook id with the type and the user name. A later save updates that row, and
 * the saved type is pre-checked on reopening. On a refused save, it shows the server's error and
 * changes nothing.
 */
package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.alralix.util.BloodTypePreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyBloodTypeActivityTest extends AppTestBase {

    @Test
    public void savesThePickedTypeForTheUserAndPreChecksItWhenReopened() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        main.findViewById(R.id.btnMyBloodType).performClick();
        MyBloodTypeActivity screen = follow(main, MyBloodTypeActivity.class);
        ListView list = screen.findViewById(R.id.listBloodType);
        // Nothing is checked before a type has been saved.
        assertEquals(-1, list.getCheckedItemPosition());

        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please choose a blood Type!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Position 3 saves B-; position 6 below saves O+.
        shadowOf(list).performItemClick(3);
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rowsOf(run + "me").length() == 1);
        JSONObject row = rowsOf(run + "me").getJSONObject(0);
        assertEquals("B-", row.getString("bloodtype"));
        assertEquals("Dana Reyes", row.getString("username"));
        // After a successful save, the screen finishes and shows its toast.
        waitFor(screen::isFinishing);
        assertEquals("Set BloodType Success!", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnMyBloodType).performClick();
        MyBloodTypeActivity again = follow(main, MyBloodTypeActivity.class);
        ListView list2 = again.findViewById(R.id.listBloodType);
        // Reopened, the list pre-checks position 3, the B- just saved.
        assertEquals(3, list2.getCheckedItemPosition());
        shadowOf(list2).performItemClick(6);
        again.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rowsOf(run + "me").getJSONObject(0).getString("bloodtype").equals("O+"));
        // There is still one row: the second save updated the user's row instead of adding one.
        assertEquals(1, rowsOf(run + "me").length());
    }

    @Test
    public void aSaveTheServerRefusesShowsItsErrorAndKeepsTheScreenAndTheStoredType() throws Exception {
        writeGraph();
        JSONObject readOnly = new JSONObject().put("*", new JSONObject().put("read", true));
        // Anyone may read this row but no one may write it, so the save below is refused.
        store(new JSONObject().put("facebookid", run + "me").put("bloodtype", "A+").put("ACL", readOnly));
        MainActivity main = signIn();
        main.findViewById(R.id.btnMyBloodType).performClick();
        MyBloodTypeActivity screen = follow(main, MyBloodTypeActivity.class);
        shadowOf((ListView) screen.findViewById(R.id.listBloodType)).performItemClick(3);
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Object not found.", awaitDialog());
        assertFalse(screen.isFinishing());
        assertFalse(loading(screen));
        // The refused type is not kept in preferences, and the stored row still says A+.
        assertEquals("", BloodTypePreferenceManager.getString("blood_type", ""));
        assertEquals("A+", rowsOf(run + "me").getJSONObject(0).getString("bloodtype"));
    }
}
