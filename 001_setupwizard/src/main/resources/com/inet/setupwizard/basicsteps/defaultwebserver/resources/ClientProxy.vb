' Forwards the requests below default.aspx/ to the server on this machine (the appSetting ServerUrl of web.config)
' and sends its answers back to the client.
Imports System.IO
Imports System.Net

Public Class ClientProxy
    Inherits System.Web.UI.Page

    Protected Overrides Sub OnLoad(e As EventArgs)
        Dim target As String = System.Configuration.ConfigurationManager.AppSettings("ServerUrl") & Request.PathInfo.TrimStart("/"c) & Request.Url.Query
        Dim forward As HttpWebRequest = CType(WebRequest.Create(target), HttpWebRequest)
        forward.Method = Request.HttpMethod
        forward.AllowAutoRedirect = False
        forward.ContentType = Request.ContentType
        If Request.InputStream.Length > 0 Then
            Using body As Stream = forward.GetRequestStream()
                Request.InputStream.CopyTo(body)
            End Using
        End If
        Dim answer As HttpWebResponse
        Try
            answer = CType(forward.GetResponse(), HttpWebResponse)
        Catch ex As WebException When ex.Response IsNot Nothing
            answer = CType(ex.Response, HttpWebResponse)
        End Try
        Response.Clear()
        Response.StatusCode = CInt(answer.StatusCode)
        Response.ContentType = answer.ContentType
        If answer.Headers("Location") IsNot Nothing Then
            Response.AddHeader("Location", answer.Headers("Location"))
        End If
        Using content As Stream = answer.GetResponseStream()
            content.CopyTo(Response.OutputStream)
        End Using
        answer.Close()
        Response.End()
    End Sub
End Class
