/*
 * Robolectric tests of the screen that lists the friends sharing a blood type: each test writes a
 * friend graph, stores blood types under run-prefixed ids, signs in, taps a type button on the
 * main screen and checks the opened screen's header, dialog and list. The first test serves
 * pictures from a local HTTP server, so that both a found picture and a missing picture can be
 * traced into the list rows.
 */
package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alralix.model.Friend;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class BloodTypeActivityTest extends AppTestBase {

    @Test
    public void listsTheFriendsOfATypeSortedByNameWithTheirPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG held in memory, so a picture that really came from the server is known by
        // its width of 7.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger served = new AtomicInteger();
        pictures.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/zoe.png");
            // Only /zoe.png is found; any other path gets a 404, and a length of -1 tells the
            // server to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found)
                exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
            // Counted after close, so a count of 2 means Bob's 404 and Zoe's picture were both
            // answered.
            served.incrementAndGet();
        });
        pictures.start();
        String base = "http://127.0.0.1:" + pictures.getAddress().getPort();
        try {
            writeGraph("Zoe", base + "/zoe.png", "Bob", base + "/missing.png", "Cy", base + "/cy.png");
            storeBloodType(run + "Zoe", "A+");
            storeBloodType(run + "Bob", "A+");
            storeBloodType(run + "Cy", "B+");
            // stranger is not in the graph, so of the three A+ rows only Zoe and Bob are friends,
            // which gives the count of 2 below.
            storeBloodType(run + "stranger", "A+");
            MainActivity main = signIn();
            main.findViewById(R.id.btn_a_plus).performClick();
            BloodTypeActivity screen = follow(main, BloodTypeActivity.class);
            assertEquals("A+", ((TextView) screen.findViewById(R.id.txtBloodType)).getText().toString());
            assertEquals("You have 2 friends with blood type A+ ", awaitDialog());

            ListView list = screen.findViewById(R.id.listBloodType);
            assertEquals(2, list.getAdapter().getCount());
            // Bob comes before Zoe although Zoe was written first, because the list is sorted by
            // name.
            assertEquals("Bob", ((Friend) list.getAdapter().getItem(0)).user_name);
            assertEquals("Zoe", ((Friend) list.getAdapter().getItem(1)).user_name);
            ImageView bob = list.getAdapter().getView(0, null, list).findViewById(R.id.img_friend);
            ImageView zoe = list.getAdapter().getView(1, null, list).findViewById(R.id.img_friend);
            waitFor(() -> served.get() >= 2 && ((BitmapDrawable) zoe.getDrawable()).getBitmap().getWidth() == 7);
            // A half-second pause gives a late load for Bob's missing picture time to land; his
            // picture must still keep width 48.
            long settled = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals(48, ((BitmapDrawable) bob.getDrawable()).getBitmap().getWidth());
        } finally {
            // In finally, so a failed assertion still frees the port.
            pictures.stop(0);
        }
    }

    @Test
    public void saysWhenNoFriendHasTheType() throws Exception {
        writeGraph("Zoe", "");
        storeBloodType(run + "Zoe", "A+");
        MainActivity main = signIn();
        main.findViewById(R.id.btn_o_minus).performClick();
        follow(main, BloodTypeActivity.class);
        assertEquals("You don't have friends with blood type O-", awaitDialog());
    }

    @Test
    public void saysWhenNoFriendsAreLoaded() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        main.findViewById(R.id.btn_b_plus).performClick();
        BloodTypeActivity screen = follow(main, BloodTypeActivity.class);
        assertEquals("You have no FaceBook friends", awaitDialog());
        // With no friends, the screen shows its dialog and never sets an adapter.
        assertNull(((ListView) screen.findViewById(R.id.listBloodType)).getAdapter());
    }
}
