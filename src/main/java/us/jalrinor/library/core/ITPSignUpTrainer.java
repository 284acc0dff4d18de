package us.jalrinor.library.core;

/**
 * Answers a sign-up.
 */
public interface ITPSignUpTrainer extends IDefaultTPController {
}
