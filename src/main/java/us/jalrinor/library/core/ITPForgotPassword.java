package us.jalrinor.library.core;

/**
 * Answers a password reset request.
 */
public interface ITPForgotPassword extends IDefaultTPController {
}
