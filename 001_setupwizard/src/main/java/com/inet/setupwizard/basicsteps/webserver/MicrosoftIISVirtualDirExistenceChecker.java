/*
 * Checks whether an IIS virtual directory name is still free under Default Web Site. It runs
 * appcmd.exe list vdir through CommandExecutor, parses the names out of the output and compares
 * them with the requested name. isVirtualDirNameAvailable validates the name and the presence of
 * appcmd.exe before listVirtualDirs runs the command.
 */
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.setupwizard.basicsteps.CommandExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MicrosoftIISVirtualDirExistenceChecker {
    /**
     * The path is resolved below WINDIR\system32\inetsrv. When WINDIR is unset it becomes the
     * relative path system32\inetsrv\appcmd.exe, resolved against the working directory.
     */
    private Path appCmdPath = Paths.get( System.getenv( "WINDIR" ) == null ? "" : System.getenv( "WINDIR" ), "system32", "inetsrv", "appcmd.exe" );
    private CommandExecutor commandExecutor = new CommandExecutor();

    public boolean isVirtualDirNameAvailable( String vdirName ) throws CommandExecutor.UnsuccessfulExecutionException {
        if( vdirName == null ) {
            throw new IllegalArgumentException( "vdir name must not be null" );
        } else if( vdirName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "vdir name must not be empty after trim" );
        }

        if( !Files.isExecutable( appCmdPath ) ) {
            throw new IllegalStateException( "The AppCmd.exe command line could not be found" );
        }

        List<String> virtualDirs = listVirtualDirs();
        // The comparison ignores case, so MyApp is reported as taken when myapp exists. An output
        // without any matching lines makes every name available.
        return virtualDirs.stream().noneMatch( vdir -> vdir.equalsIgnoreCase( vdirName ) );
    }

    private List<String> listVirtualDirs() throws CommandExecutor.UnsuccessfulExecutionException {
        // C:\Windows\system32\inetsrv\appcmd list vdir
        String command = String.format( "%s list vdir", appCmdPath.toAbsolutePath().toString() );
        String commandOutput = commandExecutor.executeCommand( command );
        // e.g. VDIR "Default Web Site/myapp" (physicalPath:C:\myapp\web)

        String vdirPrefix = "VDIR \"Default Web Site/";

        // Only lines for Default Web Site are kept, so virtual directories of other sites never
        // block a name. For VDIR "Default Web Site/myapp/", the suffix up to the quote is myapp/
        // and the trailing slash is dropped, giving myapp. The site root line has its quote at
        // index 0, yields "" and is filtered out.
        return Arrays.asList( commandOutput.split( "\n" ) ).stream().filter( line -> line.startsWith( vdirPrefix ) ).map( line -> {
            String lineSuffix = line.substring( vdirPrefix.length() );
            int quoteIndex = lineSuffix.indexOf( '"' );
            if( quoteIndex <= 0 ) {
                return "";
            } else {
                String vdirName = lineSuffix.substring( 0, quoteIndex );
                if( vdirName.endsWith( "/" ) ) {
                    vdirName = vdirName.substring( 0, vdirName.length() - 1 );
                }
                return vdirName;
            }
        } ).filter( vdir -> !vdir.isEmpty() ).collect( Collectors.toList() );
    }
}
