/* Stand-in for the ad/billing library's listener of the end of its start-up flow. */
package q5;

public interface ResultListener {
    void onResult(ResultEvent result);
}
