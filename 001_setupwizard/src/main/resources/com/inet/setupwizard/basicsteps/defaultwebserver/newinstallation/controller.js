/*
 * The page of the step webserver: the problems of one option don't stay when the other is chosen, so a change of the
 * option validates the step again.
 */
angular.module( 'setupWizard' ).controller( 'webserverCtrl', [ '$scope', function( $scope ) {
    $scope.$watch( 'config.option', function( option, previous ) {
        if( option !== previous ) {
            $scope.validate( $scope.step );
        }
    } );
} ] );
