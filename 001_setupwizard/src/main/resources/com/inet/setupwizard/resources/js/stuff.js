/*
 * Helpers of the setup wizard page.
 */
angular.module( 'setupWizard' )
    /*
     * server.call( methodName, requestData ): POSTs the request data as JSON to the service method of that name and
     * gives a promise of its answer. A failed call shows an error and rejects the promise.
     */
    .factory( 'server', [ '$http', '$rootScope', '$q', function( $http, $rootScope, $q ) {
        return {
            call: function( methodName, requestData ) {
                $rootScope.error = null;
                return $http.post( methodName, angular.toJson( requestData ) ).then( function( response ) {
                    return response.data;
                }, function( response ) {
                    $rootScope.error = i18n.serverError + ' ' + methodName + ': ' + response.status;
                    return $q.reject( response );
                } );
            }
        };
    } ] )
    /*
     * {{ text | format:a:b }} replaces {0} by a and {1} by b.
     */
    .filter( 'format', function() {
        return function( text ) {
            var args = arguments;
            return String( text ).replace( /\{(\d+)\}/g, function( placeholder, index ) {
                return args[ Number( index ) + 1 ];
            } );
        };
    } )
    /*
     * ng-bind-html="text | trusted" shows a text that the server built as HTML (the warnings of an execution).
     */
    .filter( 'trusted', [ '$sce', function( $sce ) {
        return $sce.trustAsHtml;
    } ] );
