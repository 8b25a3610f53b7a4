/*
 * Callbacks for an explanation load: an error text, a chosen sentence, or the loaded ExplainItem.
 */
package dict.lookup.network;

public interface ExplainListener {
    public void onError(String errMsg);

    public void onSentenceSelected(String sentenceEn);

    public void onExplainLoaded(final ExplainItem explainItem);

}
