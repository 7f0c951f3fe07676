/*
 * The page of the step license: the license key, and a button that asks for a trial license key (loadTrialLicense).
 * A loaded key goes into the key field and is validated; if none could be loaded, the page links the trial license page.
 */
angular.module( 'setupWizard' ).controller( 'licenseCtrl', [ '$scope', 'server', function( $scope, server ) {
    $scope.loadTrialLicense = function() {
        server.call( 'loadTrialLicense' ).then( function( data ) {
            $scope.trialLicenseUrl = data.trialLicenseUrl;
            if( data.trialLicenseKey ) {
                $scope.config.licenseKey = data.trialLicenseKey;
                $scope.config.isTrialLicense = data.isTrialLicense;
                $scope.validate( $scope.step );
            }
        } );
    };
} ] );
