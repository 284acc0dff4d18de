package us.jalrinor.library.core;

/**
 * Callback of TPController.getAssessmentTemplateDetail.
 */
interface IAssessmentTemplateDetailTPController extends IDefaultTPController {
}
