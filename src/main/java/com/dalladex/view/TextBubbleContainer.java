/*
 * Host callbacks for holding TextBubbles and repainting them after changes.
 */
package com.dalladex.view;

public interface TextBubbleContainer {
	void onTextBubbleInvalid(TextBubble tb);
	
	void addTextBubble(TextBubble tb);
	
	void removeTextBubble(TextBubble tb);
	
	void removeAllTextBubble();
}
