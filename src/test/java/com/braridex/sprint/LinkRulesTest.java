package com.braridex.sprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braridex.android.ResearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that every screen's link routing rests on. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void linksParseIntoTypeAndDecodedParameters() {
        // Values are decoded after the query is split on &: %40 gives @, + gives a space and %26
        // gives an & inside the value.
        FAApi login = FAApi.of("fa-api://login?mail=a%40example.com&pass=p+w%26d");
        assertEquals(FAApiType.LOGIN, login.type);
        assertEquals("a@example.com", login.paramOf("mail"));
        assertEquals("p w&d", login.paramOf("pass"));

        // In "id=1&chi_direct=&&=2&id=3" the later id wins ("3"), an empty value reads as null,
        // the empty and key-less pairs are skipped, and the path after the type is ignored.
        FAApi sprint = FAApi.of("fa-api://sprint/x?id=1&chi_direct=&&=2&id=3");
        assertEquals(FAApiType.SPRINT, sprint.type);
        assertEquals("3", sprint.paramOf("id"));
        assertNull(sprint.paramOf("chi_direct"));
        assertNull(FAApi.of("fa-api://sprint").paramOf("id"));

        assertEquals(FAApiType.UNKNOWN, FAApi.of("fa-api://no_such_type?id=1").type);
        // The fa-api scheme must start the URL, so an https URL merely containing one is UNKNOWN;
        // the hyphenated end-interview maps to END_INTERVIEW.
        assertEquals(FAApiType.UNKNOWN, FAApi.of("https://monitor.survey-app.example/?fa-api://login").type);
        assertEquals(FAApiType.END_INTERVIEW, FAApi.of("fa-api://end-interview").type);
    }

    @Test
    public void chiMultiAndUrlParametersKeepTheirFallbacks() {
        // "3" is Video, while null, a non-number and the out-of-range 7 all fall back to Invalid.
        assertEquals(ChiMulti.Video, ChiMulti.of("3"));
        assertEquals(ChiMulti.Invalid, ChiMulti.of(null));
        assertEquals(ChiMulti.Invalid, ChiMulti.of("x"));
        assertEquals(ChiMulti.Invalid, ChiMulti.of("7"));

        // Unlike FAApi, the first value wins and it is returned still encoded; the name must match
        // in full, so pre_id does not count as re_id.
        assertEquals("4%2F2", ResearchActivity.getParameterValueFromUrl("https://s.example/?re_id=4%2F2&re_id=5", "re_id"));
        assertNull(ResearchActivity.getParameterValueFromUrl("https://s.example/?pre_id=4", "re_id"));
    }
}
