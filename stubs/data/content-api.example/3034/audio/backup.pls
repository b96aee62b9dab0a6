[playlist]
NumberOfEntries=1
File1=https://radio.example/backup.mp3
Title1=Backup
