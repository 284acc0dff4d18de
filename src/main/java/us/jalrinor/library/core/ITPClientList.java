package us.jalrinor.library.core;

/**
 * Answers TrainerPlus.getClientList with the trainer's clients.
 */
public interface ITPClientList extends IClientListTPController {
}
