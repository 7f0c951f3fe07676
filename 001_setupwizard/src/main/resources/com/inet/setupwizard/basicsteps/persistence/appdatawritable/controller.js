/*
 * The page of the step checkAppDataWritable: restarts the server with the new application data folder
 * (adw_triggerRestart) and reloads the page once the server is back (adw_waitForRestart).
 */
angular.module( 'setupWizard' ).controller( 'checkAppDataWritableCtrl', [ '$scope', '$http', '$timeout', 'server', function( $scope, $http, $timeout, server ) {
    $scope.restart = function() {
        $scope.impossible = false;
        server.call( 'adw_triggerRestart', $scope.config.newAppDataPath || '' ).then( function( data ) {
            $scope.restarting = data.ok;
            $scope.impossible = !data.ok;
            if( data.ok ) {
                waitForRestart();
            }
        } );
    };

    function waitForRestart() {
        $http.post( 'adw_waitForRestart' ).then( function( response ) {
            if( response.data.restarted ) {
                location.reload();
            } else {
                $timeout( waitForRestart, 2000 );
            }
        }, function() {
            $timeout( waitForRestart, 2000 ); // the server is down while it restarts
        } );
    }
} ] );
