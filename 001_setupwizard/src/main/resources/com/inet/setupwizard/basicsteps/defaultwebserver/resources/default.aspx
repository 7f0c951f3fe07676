<%@ Page Language="VB" Src="ClientProxy.vb" Inherits="ClientProxy" %>
