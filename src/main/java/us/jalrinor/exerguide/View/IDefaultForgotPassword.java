package us.jalrinor.exerguide.View;

/**
 * Answers a password reset request made through {@link ExerGuideController#forgotPassword}.
 */
public interface IDefaultForgotPassword extends IExerGuideController {
}
