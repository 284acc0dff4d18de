package us.jalrinor.exerguide.View;

/**
 * Answers the first sign-in update made through {@link ExerGuideController#updateClientFirstSignIn}.
 */
public interface IUpdateClientFirstSignIn extends IExerGuideController {
}
