package us.jalrinor.library.core;

/**
 * Answers TrainerPlus.checkClientProfile with the stored user's profile.
 */
public interface ITPCheckClientProfile extends ICheckTPController {
}
