/*
 * Runs a parse. initialiseParse builds a fresh Document, CharacterReader, Tokeniser and
 * open-element stack from the input. runParser then pulls tokens from the tokeniser and hands each
 * to the subclass's process until an EOF token arrives. The processStartTag and processEndTag
 * helpers let a subclass make tags by name and feed them through the same process path.
 * initialiseParse must run before runParser, because the reader, tokeniser and stack are only
 * created there.
 */
package org.jsoup.parser;

import java.util.ArrayList;

import org.jsoup.helper.Validate;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

abstract class TreeBuilder {
    CharacterReader reader;
    Tokeniser tokeniser;
    protected Document doc; // current doc we are building into
    protected ArrayList<Element> stack; // the stack of open elements
    protected String baseUri; // current base uri
    protected Token currentToken;
    protected ParseSettings settings;

    /**
     * These are shared token instances. Each processStartTag or processEndTag call resets and
     * renames the same object, so a reference held from one call changes on the next.
     */
    private Token.StartTag start = new Token.StartTag(); // start tag to process
    private Token.EndTag end = new Token.EndTag();

    protected void initialiseParse(String input, String baseUri, ParseSettings settings) {
        Validate.notNull(input, "String input must not be null");
        Validate.notNull(baseUri, "BaseURI must not be null");

        doc = new Document(baseUri);
        reader = new CharacterReader(input);
        this.settings = settings;
        tokeniser = new Tokeniser(reader, settings);
        stack = new ArrayList<>(32);
        this.baseUri = baseUri;
    }

    protected void runParser() {
        while (true) {
            Token token = tokeniser.read();
            process(token);
            token.reset();

            if (token.type == Token.TokenType.EOF)
                break;
        }
    }

    protected abstract boolean process(Token token);

    protected boolean processStartTag(String name) {
        Token.StartTag start = this.start;
        start.reset();
        start.name(name);
        return process(start);
    }

    public boolean processStartTag(String name, Attributes attrs) {
        Token.StartTag start = this.start;
        start.reset();
        start.nameAttr(name, attrs);
        return process(start);
    }

    protected boolean processEndTag(String name) {
        Token.EndTag end = this.end;
        end.reset();
        end.name(name);
        return process(end);
    }

    protected Element currentElement() {
        int size = stack.size();
        // The top of the stack is the last list entry; with no open element this returns null.
        return size > 0 ? stack.get(size-1) : null;
    }

}
