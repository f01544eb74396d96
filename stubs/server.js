// Stand-in for the WSE server, which can't be had here: just what the WSE client calls.
// Usage: node stubs/server.js [port]
const port = +process.argv[2] || 8080;
const io = require('socket.io')(port);
io.on('connection', (socket) => {
	socket.emit('socket-id', socket.id);
	socket.on('joinSession', (name) => socket.join(name));
	socket.on('sendMsg', (msg) => io.to(msg.session).emit('msg', msg.data));
});
console.log('WSE stand-in listening on port ' + port);
