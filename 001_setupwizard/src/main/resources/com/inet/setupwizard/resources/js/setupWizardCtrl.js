/*
 * The main controller: asks for the setup UUID, lists the pending steps with their pages and problems, validates them
 * and switches to the execution.
 */
angular.module( 'setupWizard' ).controller( 'setupWizardCtrl', [ '$scope', 'server', function( $scope, server ) {
    $scope.view = 'loading';
    $scope.uuid = sessionStorage.getItem( 'setupUuid' ) || '';
    $scope.ack = { migration: false };

    $scope.init = function() {
        $scope.view = 'loading';
        server.call( 'initSetupWizard', { uuid: $scope.uuid } ).then( function( data ) {
            $scope.applicationName = data.applicationName;
            $scope.postExecutionInfos = data.postExecutionInfos;
            if( data.isExecutionAlreadyStarted ) {
                $scope.view = 'execution';
            } else if( !data.hasPendingTasks ) {
                $scope.view = 'done';
            } else if( !data.hasValidUUID ) {
                $scope.uuidFile = data.currentWorkingDir;
                $scope.uuidInvalid = $scope.uuid !== '';
                $scope.view = 'uuid';
            } else {
                sessionStorage.setItem( 'setupUuid', $scope.uuid );
                $scope.steps = data.allSetupSteps;
                $scope.steps.forEach( function( step ) {
                    step.config = angular.fromJson( step.storage.jsonData );
                } );
                $scope.migration = data.isOnlyExecuteWithMigration;
                $scope.notifications = [];
                $scope.view = 'steps';
            }
        } );
    };

    $scope.login = function( uuid ) {
        $scope.uuid = ( uuid || '' ).trim();
        $scope.init();
    };

    // the storage of all step configurations as the service methods take it
    $scope.storage = function() {
        return $scope.steps ? {
            configs: $scope.steps.map( function( step ) {
                step.storage.jsonData = angular.toJson( step.config );
                return step.storage;
            } )
        } : null;
    };

    function update( storage ) {
        storage.configs.forEach( function( entry ) {
            $scope.steps.forEach( function( step ) {
                if( step.stepKey === entry.stepKey ) {
                    step.storage = entry;
                    angular.copy( angular.fromJson( entry.jsonData ), step.config );
                }
            } );
        } );
    }

    $scope.validate = function( step ) {
        server.call( 'validateSteps', { uuid: $scope.uuid, currentStepKey: step.stepKey, storage: $scope.storage() } ).then( function( data ) {
            if( data.errorSignal === 'signalExecute' ) {
                $scope.view = 'execution';
                return;
            }
            update( data.storage );
            $scope.notifications = data.notifications;
        } );
    };

    $scope.start = function() {
        server.call( 'validateAll', { uuid: $scope.uuid, storage: $scope.storage() } ).then( function( data ) {
            update( data.storage );
            if( data.hasErrors ) {
                return;
            }
            if( data.showPerformIrreversibleMigrationWarning && !$scope.ack.migration ) {
                $scope.migration = true;
                return;
            }
            $scope.view = 'execution';
        } );
    };

    $scope.init();
} ] );
