/*
 * Points a SearchSuggestionFetcher's private baseUrl at a LocalSite and checks how each kind of
 * answer turns into suggestions: a JSONP list whose text has brackets, JSON without the "s" array,
 * a cut-off payload and an HTML page. The first case must give suggestions and the other three an
 * empty list. After the site is closed, a request must fail, and the error is turned into a value
 * so its message can be compared.
 */
package io.github.pritavio.magnetsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.pritavio.magnetsearch.model.StringSuggestion;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSONP rule: only the JSON between "(" and ");" counts, and its "s" array gives the suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionFetcherTest {

    @Test
    public void jsonpAnswerGivesSuggestionsEmptyListOrError() throws Exception {
        // The brackets in "a(b)" sit inside the JSON, so cutting at the first ")" would lose data;
        // both list entries must survive.
        LocalSite site = new LocalSite(uri -> uri.endsWith("wd=list") ? "cb({q:\"a(b)\",p:false,s:[\"a(b) c\",\"x\"]});"
                : uri.endsWith("wd=none") ? "cb({q:\"none\",p:false});"
                : uri.endsWith("wd=page") ? "<html>busy</html>"
                : "cb({q:\"bad\",s:[\"x\");");
        SearchSuggestionFetcher fetcher = new SearchSuggestionFetcher();
        Field baseUrl = SearchSuggestionFetcher.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(fetcher, site.url() + "su?wd=");
        try {
            List<StringSuggestion> list = fetcher.suggest("list").timeout(10, TimeUnit.SECONDS).blockingFirst();
            assertEquals(2, list.size());
            assertEquals("a(b) c", list.get(0).getBody());
            assertEquals("x", list.get(1).getBody());
            assertTrue(fetcher.suggest("none").timeout(10, TimeUnit.SECONDS).blockingFirst().isEmpty());
            // "malformed" falls to the last branch, whose array is never closed.
            assertTrue(fetcher.suggest("malformed").timeout(10, TimeUnit.SECONDS).blockingFirst().isEmpty());
            assertTrue(fetcher.suggest("page").timeout(10, TimeUnit.SECONDS).blockingFirst().isEmpty());
        } finally {
            site.close();
        }
        // The site is closed by now, so this call must fail; map discards any list and
        // onErrorReturn turns the error into the emitted value.
        Throwable error = fetcher.suggest("list").timeout(10, TimeUnit.SECONDS)
                .map(items -> (Throwable) null).onErrorReturn(e -> e).blockingFirst();
        assertEquals("Not Found", error.getMessage());
    }
}
