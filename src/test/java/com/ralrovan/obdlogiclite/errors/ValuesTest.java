/*
 * Feeds raw answer lines to the code parser and lists what each parsed entry shows: the code, or
 * its description when the entry is a message. The flag is true for the code reads and false for
 * the erase answer.
 */
package com.ralrovan.obdlogiclite.errors;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
    private static List<String> dtc(boolean isFrameWithoutOrder, String... lines) {
        List<String> shown = new ArrayList<>();
        for (Code code : Values.getDtc(lines, isFrameWithoutOrder)) {
            shown.add(code.isMessage ? code.description : code.code);
        }
        return shown;
    }

    private static List<String> messages(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(App.getAppString(id));
        return texts;
    }

    @Test
    public void codesFollowTheCountByteAndSkipPadding() {
        // The byte after 43 is the count, 04 here, so four codes are taken across the first and
        // the consecutive frame and the trailing zeros are not read as codes. The top bits of each
        // pair pick the letter: 4123 becomes C0123 and C100 becomes U0100.
        assertEquals(List.of("P0133", "C0123", "B1234", "U0100"), dtc(true, "7e8100a430401334123", "7e04c9b0af714e4a07a"));
        // Without a count, the zero pairs are skipped as padding and the last byte, cc, is not
        // read as a code.
        assertEquals(List.of("P0133", "P0171", "P0300", "P0420"), dtc(true, "486b1043013301710300cc", "486b1043042000000000cc"));
        assertEquals(messages(R.string.messageNoCodesFound), dtc(true, "7e8024300"));
        // An empty line gives no entry at all, not even the no-codes message.
        assertEquals(List.of(), dtc(true, ""));
    }

    @Test
    public void negativeAnswersAndEraseGiveTheirMessages() {
        assertEquals(messages(R.string.messageServiceIsRejected), dtc(true, "7e8037f0310"));
        assertEquals(messages(R.string.messageServiceNotSupported), dtc(true, "7e8037f0311"));
        assertEquals(messages(R.string.messageConditionNotCorrect), dtc(true, "7e8037f0322"));
        assertEquals(messages(R.string.messageError), dtc(true, "7e8037f0331"));
        assertEquals(messages(R.string.messageClearDtcOk), dtc(false, "7e80144"));
    }
}
