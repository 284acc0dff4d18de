package us.jalrinor.library.core;

/**
 * Answers a change of the e-mail notification settings.
 */
public interface ITPUpdateNotification extends IDefaultTPController {
}
