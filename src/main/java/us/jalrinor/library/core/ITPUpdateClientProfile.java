package us.jalrinor.library.core;

/**
 * Answers a change of a user's names.
 */
public interface ITPUpdateClientProfile extends IDefaultTPController {
}
