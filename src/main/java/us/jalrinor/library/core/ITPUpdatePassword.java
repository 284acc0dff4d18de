package us.jalrinor.library.core;

/**
 * Answers a password change.
 */
public interface ITPUpdatePassword extends IDefaultTPController {
}
