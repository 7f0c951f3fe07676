/*
 * The setup wizard page: the AngularJS module "setupWizard".
 *
 * The page is served as setupWizardCore.js: this file, setupWizardCtrl.js, stuff.js, executionCtrl.js, then
 * "var i18n = {...}" with the texts of LanguageResources.properties, then the controller.js of each step.
 *
 * Contract of a step page (a step has a page when an index.html lies beside its class):
 * - index.html is a fragment that the wizard includes from getStepTemplate?key=<stepKey> while the step is pending.
 *   Its scope holds:
 *     step    the step's entry of initSetupWizard's allSetupSteps (stepKey, name, hasTemplate, storage);
 *     config  the step's configuration object: its storage entry's jsonData, parsed. The page edits its fields in
 *             place; the wizard sends it back as jsonData with each validation and with the execution, and copies the
 *             validated configuration into the same object;
 *     uuid    the setup UUID, for service methods that check it;
 *     i18n    the client texts;
 *     validate(step)  validates the step now (validateSteps); its problems show below the page.
 * - controller.js (optional) registers the page's controller on this module under the name <stepKey>Ctrl:
 *     angular.module( 'setupWizard' ).controller( '<stepKey>Ctrl', [ '$scope', 'server', function( $scope, server ) {...} ] );
 *   and index.html names it on its root element: <div ng-controller="<stepKey>Ctrl">. The page calls its step's own
 *   service methods with server.call( '<methodName>', requestData ).
 */
angular.module( 'setupWizard', [] ).run( [ '$rootScope', function( $rootScope ) {
    $rootScope.i18n = i18n;
} ] );
