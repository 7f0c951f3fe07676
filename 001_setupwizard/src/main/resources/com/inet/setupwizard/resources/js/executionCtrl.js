/*
 * The execution: starts it, shows its progress until it ends, its failure, and the restart of the server.
 */
angular.module( 'setupWizard' ).controller( 'executionCtrl', [ '$scope', '$http', '$timeout', 'server', function( $scope, $http, $timeout, server ) {
    var last = { currentStep: -1, currentStepProgressAsPercentage: 0, currentStepProgressMessage: null };
    $scope.progress = null;

    server.call( 'startExecution', { uuid: $scope.uuid, storage: $scope.storage() } ).then( function( data ) {
        if( data.totalStepCount === -2 ) {
            $scope.init(); // nothing to execute
            return;
        }
        $scope.total = data.totalStepCount;
        poll();
    } );

    function poll() {
        server.call( 'waitForNextStepExecution', angular.extend( { uuid: $scope.uuid }, last ) ).then( function( data ) {
            if( data.currentStep === -3 ) {
                $scope.failure = data.failureInfo;
            } else if( data.currentStep === -2 ) {
                finished();
            } else {
                $scope.progress = data;
                last = { currentStep: data.currentStep, currentStepProgressAsPercentage: data.progressAsPercentage,
                         currentStepProgressMessage: data.progressMessage };
                poll();
            }
        } );
    }

    $scope.percent = function() {
        var step = $scope.progress ? $scope.progress.currentStep : 0;
        var stepPercent = $scope.progress ? Math.max( 0, $scope.progress.progressAsPercentage ) : 0;
        return $scope.total > 0 ? Math.round( ( 100 * Math.max( 0, step ) + stepPercent ) / $scope.total ) : 0;
    };

    function finished() {
        server.call( 'restartServer', { uuid: $scope.uuid } ).then( function( data ) {
            if( data.serverPort === -1 ) {
                $scope.init();
            } else if( data.serverPort === -77 ) {
                $scope.restart = 'manual';
            } else {
                waitForRestart( data );
            }
        }, function() {
            waitForRestart( null ); // the server has gone down already
        } );
    }

    // pings the restarted server on its new port until it answers, then opens the setup there
    function waitForRestart( ports ) {
        $scope.restart = 'running';
        var https = location.protocol === 'https:';
        var port = !ports ? location.port : https ? ports.serverPortHttps : ports.serverPort;
        var url = location.protocol + '//' + location.hostname + ( port ? ':' + port : '' ) + document.querySelector( 'base' ).getAttribute( 'href' );
        ( function ping() {
            $http.post( url + 'pingServer' ).then( function( response ) {
                if( response.data.wasRestarted ) {
                    location.href = url;
                } else {
                    $timeout( ping, 2000 );
                }
            }, function() {
                $timeout( ping, 2000 );
            } );
        } )();
    }
} ] );
