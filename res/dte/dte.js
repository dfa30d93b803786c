// Called by the program while it unzips the chosen archive.
function showUnzipping() {
	$('.choose').addClass('hidden');
	$('#unzipping').removeClass('hidden');
}
