/*
 * Stand-in for the maker's HTTP server library fi.huusko.net.http.server, written for
 * Raltavio from the calls in raltavio.io.webjudgepad (not the maker's code).
 */
package fi.huusko.net.http.server;

import java.io.IOException;

/**
 * Answers a parsed HTTP request.
 */
public interface RequestProcessor {
    void process(Request request) throws IOException;
}
