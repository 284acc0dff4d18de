package us.jalrinor.library.core;

/**
 * Answers a sign-in made through TrainerPlus.
 */
public interface ITPLogin extends ILoginTPController {
}
