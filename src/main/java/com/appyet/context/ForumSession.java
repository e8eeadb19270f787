package com.appyet.context;

import model.ForumConversation;
import model.ForumItem;

/** What the user has chosen last in the forum screens. */
public class ForumSession {
    public ForumItem currentItem;
    public ForumConversation selectedConversation;
}
