package Q;

/** Stand-in for androidx.emoji2's EmojiSpan: a span over one emoji in edited text. */
public class v_2 {
}
