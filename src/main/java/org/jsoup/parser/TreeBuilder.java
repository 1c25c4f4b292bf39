package org.jsoup.a;

import java.util.ArrayList;

import org.jsoup.helper.Validate;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.b_2;
import org.jsoup.nodes.f_2;

abstract class TreeBuilder {
    a_2 reader;
    j tokeniser;
    protected Document doc; // current doc we are building into
    protected ArrayList<f_2> stack; // the stack of open elements
    protected String baseUri; // current base uri
    protected h currentToken;
    protected e_2 settings;

    private h.g start = new h.g(); // start tag to process
    private h.f_2 end = new h.f_2();

    /**
     * Both arguments are checked before anything is built, so a null input or base URI fails here
     * and no earlier state is replaced.
     */
    protected void initialiseParse(String input, String baseUri, e_2 settings) {
        Validate.notNull((Object) input, "String input must not be null");
        Validate.notNull((Object) baseUri, "BaseURI must not be null");

        doc = new Document(baseUri);
        reader = new a_2(input);
        this.settings = settings;
        tokeniser = new j(reader, settings);
        stack = new ArrayList<>(32);
        this.baseUri = baseUri;
    }

    protected void runParser() {
        while (true) {
            // The token is handed to process() before the EOF check, so the EOF token itself is
            // always processed before the loop stops.
            h token = tokeniser.j();
            process(token);
            token.l();

            if (token.a == h.i.EOF)
                break;
        }
    }

    protected abstract boolean process(h token);

    protected boolean processStartTag(String name) {
        // One start instance serves every call and is reset first, so each call overwrites the
        // previous tag's name and attributes.
        h.g start = this.start;
        start.l_3();
        start.d(name);
        return process(start);
    }

    public boolean processStartTag(String name, b_2 attrs) {
        h.g start = this.start;
        start.l_3();
        start.a(name, attrs);
        return process(start);
    }

    protected boolean processEndTag(String name) {
        h.h_2 end = this.end;
        end.l_3();
        end.d(name);
        return process(end);
    }

    protected f_2 currentElement() {
        int size = stack.size();
        // Returns null when no element is open.
        return size > 0 ? stack.get(size-1) : null;
    }

}
