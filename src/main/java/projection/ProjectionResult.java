package projection;

import android.content.Intent;

/** The user's answer to the screen capture request, from which the service takes the projection. */
public class ProjectionResult {
    private final int resultCode;
    private final Intent data;

    public ProjectionResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
