package q5;

/** Stand-in for the ad/billing library's listener of the end of its start-up flow. */
public interface ResultListener {
    void onResult(ResultEvent result);
}
