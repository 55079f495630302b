package com.pritanex;

/**
 * Callbacks dispatched by PritanexSmartcard when a card is inserted or removed.
 */
public interface PritanexSmartcardListener {
	void smartcardInsertedEvent();
	void smartcardRemovedEvent();
}
