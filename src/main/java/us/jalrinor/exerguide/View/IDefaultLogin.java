package us.jalrinor.exerguide.View;

/**
 * Answers a sign-in made through {@link ExerGuideController#login}.
 */
public interface IDefaultLogin extends IExerGuideController {
}
