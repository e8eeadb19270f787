/*
 * Holds a list of forum conversations, starting empty rather than null.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class ConversationList {
    public List<ForumConversation> conversations = new ArrayList<>();
}
