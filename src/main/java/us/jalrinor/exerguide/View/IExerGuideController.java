package us.jalrinor.exerguide.View;

/**
 * Answers a request made through {@link ExerGuideController}.
 */
public interface IExerGuideController {
    /**
     * Called when the request succeeded.
     */
    void onSuccess();

    /**
     * Called with the reason the request failed.
     * @param error the {@link ExerGuideController.ExerGuideErrors} that stopped the request
     */
    void onFail(ExerGuideController.ExerGuideErrors error);
}
