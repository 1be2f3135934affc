package com.zaldaren.xml.cobra;

import org.lobobrowser.html.test.SimpleUserAgentContext;

/** The Cobra user agent context that every HtmlDOMParser shares: Cobra's simple context as it is. */
public class ILEUserAgentContext extends SimpleUserAgentContext {
}
