package us.jalrinor.library.core;

/**
 * Answers a photo upload or an avatar fetch.
 */
public interface ITPUpdatePhoto extends IDefaultTPController {
}
