package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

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
        assertEquals(-1, list.getCheckedItemPosition());

        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please choose a blood Type!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        shadowOf(list).performItemClick(3);
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rowsOf(run + "me").length() == 1);
        JSONObject row = rowsOf(run + "me").getJSONObject(0);
        assertEquals("B-", row.getString("bloodtype"));
        assertEquals("Dana Reyes", row.getString("username"));
        assertTrue(screen.isFinishing());

        main.findViewById(R.id.btnMyBloodType).performClick();
        MyBloodTypeActivity again = follow(main, MyBloodTypeActivity.class);
        ListView list2 = again.findViewById(R.id.listBloodType);
        assertEquals(3, list2.getCheckedItemPosition());
        shadowOf(list2).performItemClick(6);
        again.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rowsOf(run + "me").getJSONObject(0).getString("bloodtype").equals("O+"));
        assertEquals(1, rowsOf(run + "me").length());
    }
}
