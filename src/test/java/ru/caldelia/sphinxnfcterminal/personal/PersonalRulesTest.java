/*
 * Robolectric tests of Personal card matching, of RequestEmpOfflineTask's lookup against a saved
 * session, and of parcelling RequestEmpTask results. PERSONAL holds four employees whose main and
 * extra card ids have different byte lengths, and each assertion pairs a presented id with the
 * employee and extCardIdx it must resolve to. The lookup test starts a Terminal without connectTo,
 * seeds a session and runs the task through the activity's session service connection. The parcel
 * test sends results through an Intent and through a raw Parcel.
 */
package ru.caldelia.sphinxnfcterminal.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Supplier;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.caldelia.sphinxnfcterminal.Terminal;
import ru.caldelia.sphinxnfcterminal.log.Direction;

/** The card matching and the offline lookup that jobs 9, 10 and 13 rest on. */
@RunWith(RobolectricTestRunner.class)
public class PersonalRulesTest {
    /**
     * Employee 1 has two extra cards, the second with an exptime long past. The main ids of
     * employees 2, 3 and 4 are 3, 4 and 7 bytes long, and employee 2 also has a 5-byte extra card.
     */
    private static final String PERSONAL = "{\"personal\": ["
            + "{\"id\": 1, \"name\": \"One\", \"card\": {\"id\": \"2C01\"}, \"extCards\": [{\"id\": \"04A1B2C3D4E5F6\"},"
            + " {\"id\": \"BC02\", \"exptime\": \"2000-01-01 00:00:00\"}], \"photoVersion\": 0},"
            + "{\"id\": 2, \"name\": \"Two\", \"card\": {\"id\": \"900100\"}, \"extCards\": [{\"id\": \"3412000000\"}], \"photoVersion\": 0},"
            + "{\"id\": 3, \"name\": \"Three\", \"card\": {\"id\": \"F4010000\"}, \"photoVersion\": 0},"
            + "{\"id\": 4, \"name\": \"Four\", \"card\": {\"id\": \"58020000000000\"}, \"photoVersion\": 0}]}";

    @Test
    public void getEmpMatchesTheWholeIdOrItsThreeFourFiveAndSevenByteForms() throws JSONException {
        Personal personal = Personal.fromJson(PERSONAL);
        // extCardIdx -1 marks a match on the main card; 0 or more is the index in extCards.
        assertMatch(personal, 1, -1, 0x2C, 0x01);
        assertMatch(personal, 1, 0, 0x04, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6);
        // The 2-byte id 90 01 matches the 3-byte main id 900100, and so does the 4-byte id 90 01
        // 00 77, though its last byte is not in the stored id.
        assertMatch(personal, 2, -1, 0x90, 0x01);
        assertMatch(personal, 2, -1, 0x90, 0x01, 0x00, 0x77);
        // In the same way, F4 01 matches the 4-byte F4010000, 34 12 matches the 5-byte extra card
        // 3412000000 and 58 02 matches the 7-byte 58020000000000.
        assertMatch(personal, 3, -1, 0xF4, 0x01);
        assertMatch(personal, 2, 0, 0x34, 0x12);
        assertMatch(personal, 4, -1, 0x58, 0x02);
        // Same length as card 2C01 but one byte differs, so no employee matches.
        assertNull(personal.getEmp(bytes(0x2C, 0x02)));
    }

    @Test
    public void offlineLookupTakesTheDirectionFromTheUserAndRefusesAnExpiredCard() throws Exception {
        Terminal terminal = new Terminal();
        // reg_auto is on with only reg_in, so the lookup picks IN as the automatic direction.
        terminal.writeEncrypted("session", "{\"user\": {\"login\": \"gate\", \"password\": \"1\", \"reg_auto\": true,"
                + " \"reg_in\": true, \"reg_out\": false}, \"type\": 2, \"exptime_check\": 0}");
        terminal.start();
        // The lookup below needs the session, so the test waits until the app has one.
        assertTrue(terminal.idleUntil(() -> terminal.session() != null, 5000));
        Personal personal = Personal.fromJson(PERSONAL);

        RequestEmpTask.ResultEmp valid = (RequestEmpTask.ResultEmp) lookup(terminal, personal, bytes(0x2C, 0x01));
        // The valid main card gets access 255 for in and 128 for out, and isAutoDone is false.
        assertEquals(1, valid.getResult().emp.getId());
        assertEquals(Direction.IN, valid.getAutoDirection());
        assertFalse(valid.isAutoDone());
        assertEquals(255, valid.getInAccess());
        assertEquals(128, valid.getOutAccess());

        // The extra card BC02 is past its exptime, so in access drops to 1 while out stays 128,
        // and extCardIdx is 1.
        RequestEmpTask.ResultEmp expired = (RequestEmpTask.ResultEmp) lookup(terminal, personal, bytes(0xBC, 0x02));
        assertEquals(1, expired.getResult().extCardIdx);
        assertEquals(1, expired.getInAccess());
        assertEquals(128, expired.getOutAccess());

        RequestEmpTask.Result unknown = lookup(terminal, personal, bytes(0xE7, 0x03));
        assertArrayEquals(bytes(0xE7, 0x03), ((RequestEmpTask.ResultUnknownCard) unknown).getCardId());
        // With no personal list, any card comes back as an unknown card.
        assertTrue(lookup(terminal, null, bytes(0x2C, 0x01)) instanceof RequestEmpTask.ResultUnknownCard);
        terminal.stop();
    }

    @Test
    public void resultsCrossAnIntentWholeAndCarryNoFileDescriptors() throws JSONException {
        Personal personal = Personal.fromJson(PERSONAL);
        // Both results are remade until their hash codes carry the file-descriptor bit, so
        // hasFileDescriptors must stay false even for such objects.
        RequestEmpTask.ResultEmp emp = oddHash(() -> new RequestEmpTask.ResultEmp(personal.getEmp(bytes(0x2C, 0x01)),
                new byte[0], Direction.OUT, false, 128, 254, new String[0], new String[] {"rule"}));
        RequestEmpTask.ResultUnknownCard unknown = oddHash(() -> new RequestEmpTask.ResultUnknownCard(bytes(0xE7, 0x03)));
        Intent intent = new Intent().putExtra("emp", emp).putExtra("unknown", unknown);
        assertFalse(intent.hasFileDescriptors());

        // Writes the result, rewinds to position 0 and reads it back through the base
        // Result.CREATOR, which must rebuild the ResultEmp subclass.
        Parcel parcel = Parcel.obtain();
        emp.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RequestEmpTask.ResultEmp copy = (RequestEmpTask.ResultEmp) RequestEmpTask.Result.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // An empty photo must come back as an empty array, not null.
        assertArrayEquals(new byte[0], copy.getPhoto());
        assertEquals(Direction.OUT, copy.getAutoDirection());
        assertEquals(254, copy.getOutAccess());
        assertArrayEquals(new String[] {"rule"}, copy.getOutDenialRules());
    }

    /** A result whose hash code has the file-descriptor bit set. */
    private static <T> T oddHash(Supplier<T> make) {
        // The loop below only ends if make produces objects whose hash codes can differ between
        // calls.
        T result = make.get();
        while ((result.hashCode() & Parcelable.CONTENTS_FILE_DESCRIPTOR) == 0) result = make.get();
        return result;
    }

    private static RequestEmpTask.Result lookup(Terminal terminal, Personal personal, byte[] id) {
        // A one-element array, so the anonymous task can store its result in a local that the test
        // then polls.
        RequestEmpTask.Result[] result = new RequestEmpTask.Result[1];
        RequestEmpOfflineTask task = new RequestEmpOfflineTask(terminal.app, null,
                terminal.activity.getSessionServiceConnection()) {
            @Override
            protected void onResult(Result r) {
                result[0] = r;
            }
        };
        // The result arrives through onResult once the looper runs, and the test waits for it up
        // to 5 seconds.
        task.execute(id, personal);
        assertTrue(terminal.idleUntil(() -> result[0] != null, 5000));
        return result[0];
    }

    private static void assertMatch(Personal personal, int empId, int extCardIdx, int... id) {
        // getEmp returns null when nothing matches, so this throws NullPointerException instead of
        // failing an assertion.
        Personal.GetEmpResult result = personal.getEmp(bytes(id));
        assertEquals(empId, result.emp.getId());
        assertEquals(extCardIdx, result.extCardIdx);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The cast keeps the low 8 bits, so values such as 0xF6 become negative bytes.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
