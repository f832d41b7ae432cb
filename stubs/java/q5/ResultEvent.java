/* Stand-in for the event the ad/billing library hands on when its start-up flow ends. */
package q5;

public class ResultEvent {
}
