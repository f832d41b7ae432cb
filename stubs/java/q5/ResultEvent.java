package q5;

/** Stand-in for the event the ad/billing library hands on when its start-up flow ends. */
public class ResultEvent {
}
