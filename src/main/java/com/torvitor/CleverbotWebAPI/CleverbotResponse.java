/*
 * Maps the reply document's root element to a single session child, and strict=false lets other
 * root children be skipped instead of failing the parse.
 */
package com.torvitor.CleverbotWebAPI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "webservicexml", strict = false)
public class CleverbotResponse {
    @Element
    private Session session;

    public Session getSession() {
        return this.session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
}
